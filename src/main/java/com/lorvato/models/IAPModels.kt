/*
 * Immutable data classes for in-app purchase messages, where each result type wraps its fields in
 * a single data property and a verify request pairs purchase data with its signature.
 */
package com.lorvato.models

object IAPModels {
    data class IAPNewTransactionResult(val data: IAPNewTransactionData)
    data class IAPNewTransactionData(val user_id: String,
                                     val product_id: String,
                                     val developer_payload: String)

    /**
     * Both values are plain strings, and nothing here checks them.
     */
    data class IAPVerifyRequest(val inapp_purchase_data: String,
                           val inapp_data_signature: String)

    data class IAPPayloadRequest(val product_id: String)

    data class IAPPayloadResult(val data: IAPPayloadResultData)
    data class IAPPayloadResultData(val user_id: String,
                          val product_id: String,
                          val developer_payload: String)

    data class IAPVerifyResult(val data: IAPVerifyResultData)
    /**
     * Credits are held as a String, not as a number.
     */
    data class IAPVerifyResultData(val credits: String)
}

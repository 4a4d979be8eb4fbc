// Stand-in for Google's Cast framework (play-services-cast-framework), which needs Google Play services and a Cast device: the
// options an OptionsProvider gives: the receiver application that sessions launch.
package com.google.android.gms.cast.framework;

public class CastOptions {
  private final String receiverApplicationId;

  private CastOptions(String receiverApplicationId) {
    this.receiverApplicationId = receiverApplicationId;
  }

  public String getReceiverApplicationId() {
    return receiverApplicationId;
  }

  public static final class Builder {
    private String receiverApplicationId;

    public Builder setReceiverApplicationId(String receiverApplicationId) {
      this.receiverApplicationId = receiverApplicationId;
      return this;
    }

    public CastOptions build() {
      return new CastOptions(receiverApplicationId);
    }
  }
}

/*
 * A checked exception type with no fields, message or constructors of its own.
 */
package com.lorvato.helpers;

public final class YouTubeExtractorException extends Exception {
}

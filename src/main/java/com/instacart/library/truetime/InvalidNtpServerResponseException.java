/*
 * Signals an NTP response that failed a check, keeping the failing property with its expected and
 * actual values. The one-argument constructor fills these with "na" and zeros, and the
 * four-argument one also formats them into the message.
 */
package com.instacart.library.truetime;

import java.io.IOException;
import java.util.Locale;

/** Thrown when an NTP server returns an invalid response */
@SuppressWarnings("WeakerAccess")
public class InvalidNtpServerResponseException extends IOException {

  public final String property;
  public final float expectedValue;
  public final float actualValue;

  InvalidNtpServerResponseException(String detailMessage) {
    super(detailMessage);
    this.property = "na";
    this.expectedValue = 0;
    this.actualValue = 0;
  }

  InvalidNtpServerResponseException(String detailMessage, String property,
                                    float actualValue, float expectedValue) {
    // detailMessage serves as the format pattern, and its arguments come in the order property,
    // actualValue, expectedValue, formatted in the default locale.
    super(String.format(Locale.getDefault(), detailMessage, property, actualValue, expectedValue));
    this.property = property;
    this.actualValue = actualValue;
    this.expectedValue = expectedValue;
  }

}

package com.instacart.library.truetime;

import java.io.IOException;
import java.util.Locale;

/** Thrown when an NTP server returns an invalid response */
@SuppressWarnings("WeakerAccess")
public class InvalidNtpServerResponseException extends IOException {

  public final String a;
  public final float b;
  public final float c;

  InvalidNtpServerResponseException(String detailMessage) {
    super(detailMessage);
    // Single-message form has no property check, so property is "na" and both values are zero.
    this.a = "na";
    this.b = 0;
    this.c = 0;
  }

  InvalidNtpServerResponseException(String detailMessage, String property,
                                    float actualValue, float expectedValue) {
    // detailMessage is a format string taking property, actual value and expected value, in that
    // order.
    super(String.format(Locale.getDefault(), detailMessage, property, actualValue, expectedValue));
    this.a = property;
    // Actual value goes to c and expected value to b, the reverse of the parameter order.
    this.c = actualValue;
    this.b = expectedValue;
  }

}

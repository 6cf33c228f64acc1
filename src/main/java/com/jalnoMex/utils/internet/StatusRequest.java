/*
 * Two outcomes a request can report: OK or ERROR.
 */
package com.jalnoMex.utils.internet;

public enum StatusRequest {
    OK,
    ERROR,
}

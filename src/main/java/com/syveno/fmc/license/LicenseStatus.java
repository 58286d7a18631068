/*
 * Result of Subscriptions.status: None without a date, otherwise Expired, Valid or ExpiresSoon.
 */
package com.syveno.fmc.license;

public enum LicenseStatus {
    None, Expired, Valid, ExpiresSoon
}

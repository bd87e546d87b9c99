/*
 * Stand-in for Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing), used because the
 * v1 SDK jar is not served by any package registry. Only the members the app calls; it answers as
 * for a customer who has bought nothing.
 */
package com.amazon.inapp.purchasing;

/**
 * Where a purchase updates request starts.
 */
public enum Offset {
    BEGINNING
}

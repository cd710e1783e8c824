/*
 * Load state of an ad node; only LoadSuccess counts as loaded.
 */
package com.ixmedor.ads;

public enum JAdStatus {
    None,
    Loading,
    LoadSuccess,
    LoadFailed
}

/*
 * Describes one scanned API by its id, its register and versionable flags, and its per-purpose
 * ids.
 */
package com.drarenor.loadbalance.scan.metadata;

public interface ApiMetadata {
    public String getAPIid();

    public boolean getRegister();

    public boolean getVersionAble();

    public String getRegisterId();

    public String getVersionAbleId();

    public String getInstanceMatchId();
}

package com.drarenor.loadbalance.scan.metadata.compress;

/**
 * One API in the compressed form registered as "dwapi.N": its id and its tags.
 */
public interface DWAPiMetadata {
    String getAPIid();

    boolean getRegister();

    String getRegisterId();

    String getInstanceMatchId();

    int[] getTags();

    String group();

    boolean registerServiceMetadata();

    String getInstanceApi();
}

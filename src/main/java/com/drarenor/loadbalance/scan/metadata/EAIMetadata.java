/*
 * Always registered; its versionable id gains an "EAI|" prefix, so id "x" gives "EAI|x", while the
 * other ids stay raw.
 */
package com.drarenor.loadbalance.scan.metadata;

public class EAIMetadata extends CommonApiMetadata{
    public EAIMetadata(String apiId, boolean versionAble) {
        super(apiId, versionAble, true);
    }

    @Override
    public String getRegisterId() {
        return super.getRegisterId();
    }

    @Override
    public String getVersionAbleId() {
        return "EAI|"+getAPIid();
    }
}

/*
 * Holds one API id and two flags, and returns that same id as the API, register, versionable and
 * instance-match id. Subclasses can override single id accessors, as EAIMetadata does for the
 * versionable id.
 */
package com.drarenor.loadbalance.scan.metadata;

import java.util.Objects;

public  class CommonApiMetadata implements ApiMetadata {
    String apiId;
    boolean register;
    boolean versionAble;

    /**
     * The one-argument form marks the API versionable and not registered, which is how both
     * candidate scanners build their entries.
     */
    public CommonApiMetadata(String apiId) {
        this(apiId,true,false);
    }
    public CommonApiMetadata(String apiId,boolean versionAble) {
        this(apiId,versionAble,false);
    }
    public CommonApiMetadata(String apiId,boolean versionAble,boolean register) {
        this.apiId = apiId;
        this.versionAble=versionAble;
        this.register=register;
    }



    @Override
    public String getAPIid() {
        return apiId;
    }

    @Override
    public boolean getRegister() {
        return register;
    }

    @Override
    public boolean getVersionAble() {
        return versionAble;
    }

    @Override
    public String getRegisterId() {
        return apiId;
    }

    @Override
    public String getVersionAbleId() {
        return apiId;
    }

    @Override
    public String getInstanceMatchId() {
        return apiId;
    }

    /**
     * Prints all three fields, with the booleans quoted.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ApiMetadata{");
        sb.append("apiId='").append(apiId).append('\'');
        sb.append(", versionAble='").append(versionAble).append('\'');
        sb.append(", register='").append(register).append('\'');
        sb.append('}');
        return sb.toString();
    }


    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof CommonApiMetadata)) return false;
        CommonApiMetadata that = (CommonApiMetadata) o;
        // Equality and hashCode use only apiId and register, so two entries that differ just in
        // versionAble count as the same key in a set or map.
        return register ==that.register &&
                Objects.equals(apiId,that.apiId);
    }


    @Override
    public int hashCode() {
        return Objects.hash(apiId, register);
    }
}

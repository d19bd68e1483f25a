package com.drarenor.loadbalance.scan.candidate.v2;

import com.drarenor.app.service.eai.EAICallback;

/**
 * A type that directly implements EAICallback is one EAI callback api, named by its simple name.
 */
public class DWEAICallbackApiCandidateV2 extends DWEAIApiCandidateV2 {

    @Override
    protected Class<?> eaiType() {
        return EAICallback.class;
    }

    @Override
    protected int typeTag() {
        return 8;
    }
}

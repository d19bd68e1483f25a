/*
 * Maps an access token to its tenant id by verifying the token through the IAM user token service
 * and caching the answer per token. A blank token returns an empty string without any lookup.
 */
package com.drarenor.loadbalance.service;

import com.drarenor.iam.HttpResponseModel;
import com.drarenor.iam.UserTokenService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.StringUtils;

public class TenantIdService {

    @Autowired
    @Qualifier("dwUserTokenService")
    UserTokenService userTokenService;

    /**
     * Keeps at most 15000 tokens and drops each one 15 seconds after its last read, so a token in
     * steady use is not verified again.
     */
    Cache<String, String> tokenCache = CacheBuilder.newBuilder().initialCapacity(3000).maximumSize(15000).expireAfterAccess(15, TimeUnit.SECONDS).build();


    public String getTenantId(String token) throws Exception {
        if (!StringUtils.hasText(token)) {
            return "";
        }
        return tokenCache.get(token, () -> {
            HttpResponseModel iamResult = userTokenService.verifyToken(token);

            if (iamResult != null && iamResult.getHttpStatusCode() == 200) {
                String responseBody = iamResult.getResponseBody();
                JSONObject responseJson = new JSONObject(responseBody);
                if (responseJson.has("tenantId")) return responseJson.getString("tenantId");
            }
            // A failed verification, a non-200 status or a body without tenantId also caches an
            // empty string for that token.
            return "";
        });

    }
}

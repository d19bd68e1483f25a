package com.drarenor.iam;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Plain stand-in for the IAM sign-in service, not a real token check: a token listed as
 * token=tenantId in the properties file named by the setting iam.token.file answers 200 with
 * {"tenantId":"..."}; any other token answers 401.
 */
public class UserTokenService {

	private final Properties tokens = new Properties();

	public UserTokenService(String tokenFile) {
		if (tokenFile != null && !tokenFile.isEmpty()) {
			try (InputStream in = Files.newInputStream(Paths.get(tokenFile))) {
				tokens.load(in);
			} catch (IOException e) {
				throw new IllegalStateException("cannot read IAM token file " + tokenFile, e);
			}
		}
	}

	public HttpResponseModel verifyToken(String token) {
		String tenantId = token == null ? null : tokens.getProperty(token);
		if (tenantId == null) {
			return new HttpResponseModel(401, "{\"message\":\"invalid token\"}");
		}
		JsonObject body = new JsonObject();
		body.addProperty("tenantId", tenantId);
		return new HttpResponseModel(200, body.toString());
	}
}

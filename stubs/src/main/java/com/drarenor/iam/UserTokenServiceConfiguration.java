package com.drarenor.iam;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in registration of the IAM client as the bean dwUserTokenService.
 */
@Configuration
public class UserTokenServiceConfiguration {

	@Bean
	public UserTokenService dwUserTokenService(@Value("${iam.token.file:}") String tokenFile) {
		return new UserTokenService(tokenFile);
	}
}

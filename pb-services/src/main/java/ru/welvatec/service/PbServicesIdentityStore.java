package ru.welvatec.service;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.security.enterprise.credential.Credential;
import jakarta.security.enterprise.credential.UsernamePasswordCredential;
import jakarta.security.enterprise.identitystore.CredentialValidationResult;
import jakarta.security.enterprise.identitystore.IdentityStore;

import java.util.Collections;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;

/**
 * Хранилище, поставляющее в приложение данные пользователя сервиса.
 */
@ApplicationScoped
public class PbServicesIdentityStore implements IdentityStore {

    /**
     * Используется для проверки пары имени пользователя и пароля.
     *
     * @param credential Учетные данные, которые могут содержать имя пользователя и пароль.
     * @return Результат проверки
     */
    public CredentialValidationResult validate(Credential credential) {
        Config config = ConfigProvider.getConfig();
        // With the property absent the password is null, and the check below runs against null.
        String password = config.getOptionalValue("pb-service-password", String.class).orElse(null);
        UsernamePasswordCredential upCredential = (UsernamePasswordCredential) credential;
        // Only the user name "pb-service-user" with the configured password is accepted.
        if (upCredential.compareTo("pb-service-user", password)) {
            // Grants the single role PbServiceUser, the one declared on the application class.
            return new CredentialValidationResult("pb-service-user", Collections.singleton("PbServiceUser"));
        }
        return CredentialValidationResult.INVALID_RESULT;
    }

}

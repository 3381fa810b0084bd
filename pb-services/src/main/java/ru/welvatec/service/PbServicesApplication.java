package ru.welvatec.service;

import jakarta.annotation.security.DeclareRoles;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.security.enterprise.authentication.mechanism.http.BasicAuthenticationMechanismDefinition;
import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

/**
 * Класс, определяющий конфигурацию приложения, в частности,
 * определяет в качестве базового пути "/services".
 */
@ApplicationScoped
@ApplicationPath("/services")
@DeclareRoles({"PbServiceUser"})
@BasicAuthenticationMechanismDefinition
public class PbServicesApplication extends Application {
    // Пустой класс, конфигурация задаётся только аннотациями
}

/*
 * Adds a controller-argument resolver that builds a User from the current Spring Security
 * authentication; ModuleHost.menu gets its user this way.
 */
package bps.core.web;

import bps.module.admin.model.User;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.MethodParameter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The signed-in User for any controller parameter of that type.
 */
@Configuration
public class WebConfig implements WebMvcConfigurer {

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        resolvers.add(new HandlerMethodArgumentResolver() {
            @Override
            public boolean supportsParameter(MethodParameter parameter) {
                // Exact type match, so a subclass of User as a parameter type is not resolved
                // here.
                return parameter.getParameterType() == User.class;
            }

            @Override
            public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                    NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
                Authentication auth = SecurityContextHolder.getContext().getAuthentication();
                // A new User on each call: the authentication name, plus each authority with one
                // leading ROLE_ removed, so ROLE_SAP_VIEW_TABLES becomes SAP_VIEW_TABLES while an
                // authority without that prefix stays as it is. No authentication gives null,
                // which ModuleHost turns into an empty menu.
                return auth == null ? null : new User(auth.getName(), auth.getAuthorities().stream()
                        .map(a -> a.getAuthority().replaceFirst("^ROLE_", "")).collect(Collectors.toSet()));
            }
        });
    }
}

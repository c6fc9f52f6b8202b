package bps;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;

/**
 * Starts the program with the modules under package bps. Sign-in is Spring Security's form login
 * with the one user of spring.security.user.*, a stand-in for the admin module's.
 */
@SpringBootApplication
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class Application {

    /**
     * Component scanning starts at package bps, so modules' controllers and services there need no
     * further registration.
     */
    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}

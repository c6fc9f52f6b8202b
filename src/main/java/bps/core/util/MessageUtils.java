/*
 * Component whose constructor stores the injected MessageSource in a static field, so the static
 * getMessage works anywhere once Spring has created this bean.
 */
package bps.core.util;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * The application's messages, in the locale of the current request.
 */
@Component
public class MessageUtils {

    private static MessageSource messageSource;

    public MessageUtils(MessageSource messageSource) {
        MessageUtils.messageSource = messageSource;
    }

    /**
     * Looks up key with args in the locale bound to the current thread.
     */
    public static String getMessage(String key, Object[] args) {
        return messageSource.getMessage(key, args, LocaleContextHolder.getLocale());
    }
}

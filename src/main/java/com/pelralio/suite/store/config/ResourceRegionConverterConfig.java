package com.pelralio.suite.store.config;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.support.ResourceRegion;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceRegionHttpMessageConverter;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Byte-range answers (update files, announcement media) return a {@link ResourceRegion} from
 * {@code ResponseEntity<?>} methods; the stock converter only accepts a declared ResourceRegion type,
 * so this one also takes the runtime class when the declared body type is a wildcard.
 */
@Configuration
public class ResourceRegionConverterConfig implements WebMvcConfigurer {

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        // It is inserted at index 0 so it is consulted before every other converter, the stock
        // region converter included.
        converters.add(0, new ResourceRegionHttpMessageConverter() {
            @Override
            public boolean canWrite(Type type, Class<?> clazz, MediaType mediaType) {
                // With a wildcard body type only the runtime class decides, and a null class is
                // refused. Other declared types get the stock checks unchanged.
                return type instanceof WildcardType
                        ? clazz != null && ResourceRegion.class.isAssignableFrom(clazz)
                        : super.canWrite(type, clazz, mediaType);
            }

            @Override
            protected void writeInternal(Object object, Type type, HttpOutputMessage outputMessage) throws IOException {
                // The converter writes Content-Range itself (same value); the copy set by the controller is read-only.
                outputMessage.getHeaders().remove(HttpHeaders.CONTENT_RANGE);
                // This is called only after the removal, so the response carries a single
                // Content-Range.
                super.writeInternal(object, type, outputMessage);
            }
        });
    }
}

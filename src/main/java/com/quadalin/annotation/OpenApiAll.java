package com.quadalin.annotation;

/**
 * <code>OpenApiAll</code> marks a type whose whole public surface is open API.
 */
public @interface OpenApiAll {
}

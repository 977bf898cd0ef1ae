package com.calbeno.platform.security;

import java.util.function.Supplier;

/**
 * Supplies the {@link KeyStore} that a builder resolves once per build.
 */
@FunctionalInterface
public interface KeyStoreSupplier extends Supplier<KeyStore> {
}

// Stand-in for the remote-logging SDK's identifier provider type (not served).
package app.sdk.core.runtime.internal.identity.provider;

public interface IdentifierProvider {
}

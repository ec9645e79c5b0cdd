/*
 * Error that QueryMeshImpl builds when the platform's error body carries code
 * QUERYMESH_NOT_ENABLED; it keeps that message and reports status 409.
 */
package br.com.daldeza.zero.app;

/**
 * {@code 409 QUERYMESH_NOT_ENABLED} — o querymesh não está habilitado.
 */
public final class QueryMeshNotEnabledException extends ZeroAppException {
    private static final long serialVersionUID = 1L;

    public QueryMeshNotEnabledException(String message) {
        super("QUERYMESH_NOT_ENABLED", message);
    }
    /** 409. */
    @Override public int status() { return 409; }
}

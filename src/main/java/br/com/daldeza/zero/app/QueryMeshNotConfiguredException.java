package br.com.daldeza.zero.app;

/**
 * {@code 409 ORGANIZATION_INTEGRATION_NOT_CONFIGURED} — a integração da organização não está
 * configurada: a mensagem do backend vai adiante.
 */
public final class QueryMeshNotConfiguredException extends ZeroAppException {
    private static final long serialVersionUID = 1L;

    public QueryMeshNotConfiguredException(String message) {
        // The code string must match the one mapped in QueryMeshImpl.erroDaConsulta.
        super("ORGANIZATION_INTEGRATION_NOT_CONFIGURED", message);
    }
    /** 409 — a mensagem do backend vai adiante. */
    @Override public int status() { return 409; }
}

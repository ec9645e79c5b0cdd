package br.com.daldeza.zero.app;

/**
 * {@code 401 USER_SESSION_REQUIRED} — é preciso entrar com a conta da organização. Carrega o
 * {@link #loginPath()} do app.
 */
public final class UnauthenticatedException extends ZeroAppException {
    private static final long serialVersionUID = 1L;
    private final String loginPath;

    public UnauthenticatedException(String loginPath) {
        // The message is fixed, so any backend message for this code is lost and the caller gets
        // only the login path.
        super("USER_SESSION_REQUIRED", "É preciso entrar com a conta da organização.");
        this.loginPath = loginPath;
    }

    /** Caminho do login da organização do app. */
    public String loginPath() { return loginPath; }
    /** 401 — sempre. */
    @Override public int status() { return 401; }
}

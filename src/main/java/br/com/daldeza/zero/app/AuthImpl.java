/*
 * Turns a request's identity header into a User: the assertion is read, Jwks supplies the key
 * named by its kid, and Assertion.verify checks signature, issuer, application, organization and
 * time against the constructor's values. The map overloads wrap headers with Headers.of and
 * delegate. requireUser builds on user and turns absence into UnauthenticatedException carrying
 * the login path.
 */
package br.com.daldeza.zero.app;

import java.time.Clock;
import java.util.Map;
import java.util.Optional;

/**
 * O {@link Auth} de verdade: confere a asserção que chega na requisição contra a chave do
 * {@link Jwks}, o emissor, a aplicação e a organização esperados.
 */
final class AuthImpl implements Auth {

  private final String appId;
  private final Organization org;
  private final String issuer;
  private final Jwks jwks;
  private final Clock clock;

  AuthImpl(String appId, Organization org, String issuer, Jwks jwks, Clock clock) {
    this.appId = appId;
    this.org = org;
    this.issuer = issuer;
    this.jwks = jwks;
    this.clock = clock;
  }

  @Override
  public Optional<User> user(HeaderSource headers) {
    String token = Headers.identity(headers);
    // No header, or a single empty value, means no user; a present but failing assertion throws
    // instead.
    if (token == null) {
      return Optional.empty();
    }

    Assertion.Token lido = Assertion.read(token);
    // The kid comes from the still unverified header and only picks the key that verify then
    // checks against.
    Jwk chave = jwks.key(lido.parsed().kid());
    Assertion.Claims c =
        Assertion.verify(
            lido,
            chave,
            new Assertion.Expected(issuer, appId, org.id(), clock.instant().getEpochSecond()));

    return Optional.of(
        new User(
            c.sub(),
            c.preferredUsername(),
            c.name(),
            c.email(),
            c.emailVerified(),
            new Organization(c.org(), c.orgSlug()),
            c.iam(),
            c.sid()));
  }

  @Override
  public Optional<User> user(Map<String, ?> headers) {
    return user(Headers.of(headers));
  }

  @Override
  public User requireUser(HeaderSource headers, String returnTo) {
    Optional<User> pessoa = user(headers);
    if (pessoa.isEmpty()) {
      throw new UnauthenticatedException(loginPath(returnTo));
    }
    return pessoa.get();
  }

  @Override
  public User requireUser(Map<String, ?> headers, String returnTo) {
    return requireUser(Headers.of(headers), returnTo);
  }

  @Override
  public String loginPath(String returnTo) {
    return LoginPaths.loginPath(returnTo);
  }

  @Override
  public String logoutPath() {
    return LoginPaths.LOGOUT;
  }

  @Override
  public String sessionPath() {
    return LoginPaths.SESSION;
  }
}

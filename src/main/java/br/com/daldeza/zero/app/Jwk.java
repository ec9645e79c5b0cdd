package br.com.daldeza.zero.app;

import java.security.PublicKey;
import java.util.Map;

/** Uma chave pública do conjunto do broker. */
record Jwk(String kty, String crv, String x, String y, String kid) {

  static Jwk from(Map<String, Object> item) {
    // Entries without a string kid are skipped. Other fields may be null here and are checked only
    // in publicKey().
    String kid = Json.text(item, "kid");
    if (kid == null) return null;
    return new Jwk(
        Json.text(item, "kty"),
        Json.text(item, "crv"),
        Json.text(item, "x"),
        Json.text(item, "y"),
        kid);
  }

  /** A chave pública. Só chaves EC P-256 são aceitas. */
  PublicKey publicKey() {
    if (!"EC".equals(kty) || !"P-256".equals(crv) || x == null || y == null) {
      throw new IdentityAssertionException("chave do broker que não é P-256");
    }
    return Assertion.chavePublica(x, y);
  }
}

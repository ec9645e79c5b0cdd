package br.com.daldeza.zero.app;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Lê, checa a forma e verifica a assinatura de uma asserção {@code nn-identity+jwt} (ES256) à mão.
 *
 * <p>{@code alg} fora de ES256 é recusado antes de qualquer verificação: algoritmo é campo do
 * cabeçalho de quem envia; o esperado é este.
 */
final class Assertion {

  /** O valor de {@code typ} que esta plataforma emite e sabe ler. */
  static final String TIPO_DA_ASSERCAO = "nn-identity+jwt";

  /** Prazo máximo da sessão, em segundos. */
  static final long PRAZO_MAXIMO_S = 300;

  /** Tolerância a divergência de relógio, em segundos. */
  static final long TOLERANCIA_S = 60;

  private static final int TAMANHO_DA_ASSINATURA = 64;
  private static final int TAMANHO_DA_COORDENADA = 32;

  private static final Pattern BASE64URL = Pattern.compile("^[A-Za-z0-9_-]+$");

  /**
   * Resolved once when the class loads. A JVM without secp256r1 fails on first use of this class,
   * not per request.
   */
  private static final ECParameterSpec P256 = parametrosP256();

  private Assertion() {}

  /** Cabeçalho já aceito: algoritmo, tipo e {@code kid}. */
  record Header(String alg, String typ, String kid) {}

  /** Asserção em três partes, com o cabeçalho aceito, mas com a assinatura ainda não verificada. */
  record Token(String header, String payload, String signature, Header parsed) {}

  /**
   * As reivindicações. Campos opcionais que faltam ficam {@code null}; os obrigatórios ausentes já
   * foram recusados. {@code emailVerified} usa {@link Boolean} para distinguir "ausente" de "falso".
   */
  record Claims(
      String iss, String aud, String sub, String org, String orgSlug, String iam, String sid,
      String name, String email, String preferredUsername, String jti, Boolean emailVerified,
      long iat, long nbf, long exp) {}

  /** O contexto contra o qual a asserção se confere. */
  record Expected(String issuer, String application, String organization, long nowSeconds) {}

  /**
   * Divide a asserção, aceita só {@code ES256} e o {@code typ} {@value #TIPO_DA_ASSERCAO}, e exige
   * {@code kid}.
   *
   * @throws IdentityAssertionException se não estiver em três partes, com {@code alg} ou {@code typ}
   *     errado ou sem {@code kid}.
   */
  static Token read(String token) {
    Objects.requireNonNull(token, "token");
    // The limit -1 keeps trailing empty strings. So "a.b.c." gives four parts and is rejected
    // instead of silently becoming three.
    String[] partes = token.split("\\.", -1);
    if (partes.length != 3
        || partes[0].isEmpty()
        || partes[1].isEmpty()
        || partes[2].isEmpty()) {
      throw new IdentityAssertionException("não tem três partes");
    }

    // The header is decoded and parsed before alg is read. A header that is not a JSON object
    // fails as unreadable.
    Map<String, Object> cabecalho = objeto(partes[0], "cabeçalho");

    String alg = Json.text(cabecalho, "alg");
    // This is checked before any key lookup or signature work, so the sender's alg can never
    // choose how the token is verified.
    if (!"ES256".equals(alg)) {
      throw new IdentityAssertionException("algoritmo " + alg);
    }
    String typ = Json.text(cabecalho, "typ");
    if (!TIPO_DA_ASSERCAO.equals(typ)) {
      throw new IdentityAssertionException("tipo " + typ);
    }
    String kid = Json.text(cabecalho, "kid");
    if (kid == null || kid.isEmpty()) {
      throw new IdentityAssertionException("sem kid");
    }

    // The original base64url text of header and payload is kept, because the signature covers
    // those exact bytes, not re-encoded JSON.
    return new Token(partes[0], partes[1], partes[2], new Header(alg, typ, kid));
  }

  /**
   * Checa a assinatura ES256 e as reivindicações.
   *
   * <p>A assinatura vem bruta, {@code r || s}; o verificador da JDK quer {@code DER}, então ele é
   * remontado à mão a partir das duas coordenadas.
   *
   * @throws IdentityAssertionException se a assinatura não conferir, se o emissor não for o
   *     esperado, se o destinatário for outra aplicação, se a organização do token não bater, se
   *     faltar campo obrigatório, se não estiver datada, se ainda não valer, se já tiver vencido, ou
   *     se o prazo passar de {@value #PRAZO_MAXIMO_S} s.
   */
  static Claims verify(Token token, Jwk jwk, Expected esperado) {
    byte[] assinatura = base64url(token.signature(), "assinatura");
    // ES256 signatures are r and s, 32 bytes each, concatenated. Any other length is refused
    // before crypto runs.
    if (assinatura.length != TAMANHO_DA_ASSINATURA) {
      throw new IdentityAssertionException("assinatura com tamanho errado");
    }

    boolean confere;
    try {
      Signature verificador = Signature.getInstance("SHA256withECDSA");
      verificador.initVerify(jwk.publicKey());
      verificador.update(
          (token.header() + "." + token.payload()).getBytes(StandardCharsets.US_ASCII));
      confere = verificador.verify(der(assinatura));
    } catch (GeneralSecurityException e) {
      throw new IdentityAssertionException("assinatura inválida");
    }
    if (!confere) {
      throw new IdentityAssertionException("assinatura inválida");
    }

    // The payload is parsed only after the signature checked out, so no claim is read from
    // unsigned content.
    Map<String, Object> campos = objeto(token.payload(), "payload");
    String iss = Json.text(campos, "iss");
    String aud = Json.text(campos, "aud");
    String org = Json.text(campos, "org");

    // The expected issuer must be non-null, because equals is called on it. A missing iss in the
    // token never matches.
    if (!esperado.issuer().equals(iss)) {
      throw new IdentityAssertionException("emissor desconhecido");
    }
    if (aud == null || aud.isEmpty() || !aud.equals(esperado.application())) {
      throw new IdentityAssertionException("emitida para outra aplicação");
    }
    if (org == null || org.isEmpty() || !org.equals(esperado.organization())) {
      throw new IdentityAssertionException("de outra organização");
    }

    String sub = Json.text(campos, "sub");
    String sid = Json.text(campos, "sid");
    String iam = Json.text(campos, "iam");
    String orgSlug = Json.text(campos, "org_slug");
    String jti = Json.text(campos, "jti");
    if (vazio(sub) || vazio(sid) || vazio(iam) || vazio(orgSlug) || vazio(jti)) {
      throw new IdentityAssertionException("incompleta");
    }

    Long iat = Json.integer(campos, "iat");
    Long nbf = Json.integer(campos, "nbf");
    Long exp = Json.integer(campos, "exp");
    if (iat == null || nbf == null || exp == null) {
      throw new IdentityAssertionException("sem prazo");
    }
    // Clock skew is allowed on both ends. With now = 1000, an nbf of up to 1060 is accepted.
    if (nbf > esperado.nowSeconds() + TOLERANCIA_S) {
      throw new IdentityAssertionException("ainda não vale");
    }
    // With now = 1000, exp must be greater than 940. An exp of exactly 940 is already expired.
    if (exp <= esperado.nowSeconds() - TOLERANCIA_S) {
      throw new IdentityAssertionException("vencida");
    }
    // This limits the issued lifetime, not the time left. With iat = 1000, an exp of 1300 passes
    // and 1301 is refused.
    if (exp - iat > PRAZO_MAXIMO_S) {
      throw new IdentityAssertionException("prazo maior que o da plataforma");
    }

    // Only a JSON boolean counts. A string like "true", or an absent field, becomes null.
    Object verificado = campos.get("email_verified");
    return new Claims(
        iss,
        aud,
        sub,
        org,
        orgSlug,
        iam,
        sid,
        Json.text(campos, "name"),
        Json.text(campos, "email"),
        Json.text(campos, "preferred_username"),
        jti,
        verificado instanceof Boolean b ? b : null,
        iat,
        nbf,
        exp);
  }

  /** Base64url sem {@code =} e só com o alfabeto de URL; o resto é recusado. */
  static byte[] base64url(String parte, String oque) {
    // The pattern needs at least one character and refuses '=' padding, '+' and '/'. The decoder
    // can still reject a bad length, such as 5 characters.
    if (parte == null || !BASE64URL.matcher(parte).matches()) {
      throw new IdentityAssertionException(oque + " não é base64url");
    }
    try {
      return Base64.getUrlDecoder().decode(parte);
    } catch (IllegalArgumentException e) {
      throw new IdentityAssertionException(oque + " não é base64url");
    }
  }

  /** Seção da asserção como objeto JSON. */
  private static Map<String, Object> objeto(String parte, String oque) {
    Object valor;
    try {
      valor = Json.parse(new String(base64url(parte, oque), StandardCharsets.UTF_8));
    } catch (Json.JsonException e) {
      throw new IdentityAssertionException(oque + " ilegível");
    }
    Map<String, Object> objeto = Json.asObject(valor);
    if (objeto == null) {
      throw new IdentityAssertionException(oque + " ilegível");
    }
    return objeto;
  }

  /**
   * {@code r || s} para {@code DER}. O {@code Signature} da JDK não consome a forma {@code IEEE P1363}.
   */
  private static byte[] der(byte[] assinatura) {
    // Both halves are read as unsigned. toByteArray drops leading zeros and adds a zero byte when
    // the top bit is set, so each DER INTEGER is 1 to 33 bytes.
    BigInteger r = new BigInteger(1, Arrays.copyOfRange(assinatura, 0, TAMANHO_DA_COORDENADA));
    BigInteger s =
        new BigInteger(1, Arrays.copyOfRange(assinatura, TAMANHO_DA_COORDENADA, assinatura.length));
    byte[] inteiroR = r.toByteArray();
    byte[] inteiroS = s.toByteArray();

    // At most 2 + 33 + 2 + 33 = 70 bytes. That is below 128, so the single-byte short-form DER
    // length used here always fits.
    int corpo = 2 + inteiroR.length + 2 + inteiroS.length;
    byte[] saida = new byte[2 + corpo];
    int i = 0;
    saida[i++] = 0x30;
    saida[i++] = (byte) corpo;
    saida[i++] = 0x02;
    saida[i++] = (byte) inteiroR.length;
    System.arraycopy(inteiroR, 0, saida, i, inteiroR.length);
    i += inteiroR.length;
    saida[i++] = 0x02;
    saida[i++] = (byte) inteiroS.length;
    System.arraycopy(inteiroS, 0, saida, i, inteiroS.length);
    return saida;
  }

  private static boolean vazio(String texto) {
    return texto == null || texto.isEmpty();
  }

  /** Parâmetros nomeados de P-256, pedidos à JDK. Não se escreve a curva à mão. */
  private static ECParameterSpec parametrosP256() {
    try {
      AlgorithmParameters parametros = AlgorithmParameters.getInstance("EC");
      parametros.init(new ECGenParameterSpec("secp256r1"));
      return parametros.getParameterSpec(ECParameterSpec.class);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("a JVM não tem a curva P-256 (secp256r1)", e);
    }
  }

  /** Chave pública P-256 a partir de duas coordenadas em {@code Base64URL}. */
  static PublicKey chavePublica(String x, String y) {
    try {
      KeyFactory fabrica = KeyFactory.getInstance("EC");
      // Coordinates are unsigned big-endian integers. Bad base64url fails as an
      // IdentityAssertionException before the key factory runs.
      ECPoint ponto =
          new ECPoint(new BigInteger(1, base64url(x, "chave")), new BigInteger(1, base64url(y, "chave")));
      return fabrica.generatePublic(new ECPublicKeySpec(ponto, P256));
    } catch (GeneralSecurityException e) {
      throw new IdentityAssertionException("chave do broker que não é P-256");
    }
  }
}

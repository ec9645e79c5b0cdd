package br.com.daldeza.zero.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AuthTest {

  private static BrokerStandIn broker;
  private static Auth auth;

  @BeforeAll
  static void subir() throws Exception {
    broker = BrokerStandIn.iniciar(0);
    auth = NNumbersTest.iniciar(broker, null).auth();
  }

  @AfterAll
  static void parar() throws Exception {
    broker.parar();
  }

  /** As reivindicações de uma asserção válida para app-1 em org-1. */
  static Map<String, Object> reivindicacoes() {
    Map<String, Object> campos = new LinkedHashMap<>();
    campos.put("sub", "u1");
    campos.put("aud", "app-1");
    campos.put("org", "org-1");
    campos.put("org_slug", "acme");
    campos.put("iam", "member");
    campos.put("sid", "s1");
    campos.put("name", "Ana");
    campos.put("email", "ana@acme.exemplo");
    campos.put("preferred_username", "ana");
    campos.put("email_verified", true);
    return campos;
  }

  /** A asserção que o {@code POST /token} do substituto assina. */
  static String token(BrokerStandIn broker, Map<String, Object> reivindicacoes) throws Exception {
    HttpRequest pedido =
        HttpRequest.newBuilder(URI.create(broker.url() + "/token"))
            .POST(HttpRequest.BodyPublishers.ofString(Json.write(reivindicacoes)))
            .build();
    return HttpClient.newHttpClient().send(pedido, HttpResponse.BodyHandlers.ofString()).body();
  }

  @Test
  void assercaoAssinadaDaOUsuario() throws Exception {
    String token = token(broker, reivindicacoes());
    User esperado =
        new User("u1", "ana", "Ana", "ana@acme.exemplo", true, new Organization("org-1", "acme"), "member", "s1");
    assertEquals(esperado, auth.user(nome -> Headers.IDENTIDADE.equals(nome) ? token : null).orElseThrow());
    assertEquals(esperado, auth.user(Map.of("X-NNumbers-IDENTITY", token)).orElseThrow());
  }

  @Test
  void requireUserComAssercaoDaOUsuario() throws Exception {
    User pessoa = auth.requireUser(Map.of("x-nnumbers-identity", token(broker, reivindicacoes())), "/");
    assertEquals("u1", pessoa.id());
  }

  @Test
  void assercaoAssinadaQueNaoConfereERecusada() throws Exception {
    long agora = System.currentTimeMillis() / 1000;
    Map<String, Map<String, Object>> casos = new LinkedHashMap<>();
    casos.put("emitida para outra aplicação", Map.of("aud", "app-2"));
    casos.put("de outra organização", Map.of("org", "org-2"));
    casos.put("emissor desconhecido", Map.of("iss", "https://outro.exemplo"));
    casos.put("vencida", Map.of("iat", agora - 200, "nbf", agora - 200, "exp", agora - 60));
    casos.put("ainda não vale", Map.of("iat", agora, "nbf", agora + 120, "exp", agora + 300));
    casos.put("prazo maior que o da plataforma", Map.of("iat", agora, "exp", agora + 301));
    for (Map.Entry<String, Map<String, Object>> caso : casos.entrySet()) {
      Map<String, Object> campos = reivindicacoes();
      campos.putAll(caso.getValue());
      assertEquals(caso.getKey(), recusa(token(broker, campos)), caso.getKey());
    }
    Map<String, Object> semSid = reivindicacoes();
    semSid.remove("sid");
    assertEquals("incompleta", recusa(token(broker, semSid)));

    String[] partes = token(broker, reivindicacoes()).split("\\.");
    String outra = token(broker, reivindicacoes()).split("\\.")[2];
    assertEquals("assinatura inválida", recusa(partes[0] + "." + partes[1] + "." + outra));
    String cabecalho = b64("{\"alg\":\"ES256\",\"typ\":\"nn-identity+jwt\",\"kid\":\"desconhecida\"}");
    assertEquals(
        "assinada por uma chave que o broker não publica",
        recusa(cabecalho + "." + partes[1] + "." + partes[2]));
  }

  private static String recusa(String token) {
    return assertThrows(
            IdentityAssertionException.class, () -> auth.user(Map.of("x-nnumbers-identity", token)))
        .reason();
  }

  @Test
  void rotasDaPlataformaSoGuardamRetornoDoMesmoSite() {
    assertEquals("/.nnumbers/auth/login?return_to=%2F", auth.loginPath());
    assertEquals(
        "/.nnumbers/auth/login?return_to=%2Fa%20b%3Fc%3D%C3%A9", auth.loginPath("/a b?c=é"));
    for (String ruim :
        List.of("//host/x", "/a\\b", "/.nnumbers/auth/logout", "/a\u0001b", "x", "/" + "a".repeat(2048))) {
      assertEquals("/.nnumbers/auth/login?return_to=%2F", auth.loginPath(ruim), ruim);
    }
    assertEquals("/.nnumbers/auth/logout", auth.logoutPath());
    assertEquals("/.nnumbers/auth/session", auth.sessionPath());
  }

  @Test
  void semAssercaoLevaAoLoginEAssercaoRepetidaERecusada() {
    for (Map<String, String> headers : List.of(Map.<String, String>of(), Map.of("X-NNumbers-Identity", ""))) {
      UnauthenticatedException e =
          assertThrows(UnauthenticatedException.class, () -> auth.requireUser(headers, "/painel"));
      assertEquals(401, e.status());
      assertEquals("USER_SESSION_REQUIRED", e.code());
      assertEquals("/.nnumbers/auth/login?return_to=%2Fpainel", e.loginPath());
    }
    assertThrows(UnauthenticatedException.class, () -> auth.requireUser(nome -> null));

    IdentityAssertionException e =
        assertThrows(
            IdentityAssertionException.class,
            () -> auth.user(Map.of("X-NNumbers-Identity", "a.b.c", "x-nnumbers-identity", "d.e.f")));
    assertEquals(401, e.status());
  }

  @Test
  void formaDaAssercaoERecusadaAntesDeBuscarChave() {
    String corpo = b64("{}");
    Map<String, String> motivos =
        Map.of(
            "a.b", "não tem três partes",
            b64("{\"alg\":\"HS256\",\"typ\":\"nn-identity+jwt\",\"kid\":\"k\"}") + "." + corpo + ".c",
                "algoritmo HS256",
            b64("{\"alg\":\"ES256\",\"typ\":\"JWT\",\"kid\":\"k\"}") + "." + corpo + ".c", "tipo JWT",
            b64("{\"alg\":\"ES256\",\"typ\":\"nn-identity+jwt\"}") + "." + corpo + ".c", "sem kid",
            b64("nada") + "." + corpo + ".c", "cabeçalho ilegível");
    motivos.forEach((token, motivo) -> assertEquals(motivo, recusa(token)));
  }

  static String b64(String texto) {
    return Base64.getUrlEncoder()
        .withoutPadding()
        .encodeToString(texto.getBytes(StandardCharsets.UTF_8));
  }
}

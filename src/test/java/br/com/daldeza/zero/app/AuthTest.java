package br.com.daldeza.zero.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class AuthTest {

  private final Auth auth =
      NNumbersTest.iniciar("https://id.exemplo", "https://id.exemplo/jwks", null).auth();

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
    motivos.forEach(
        (token, motivo) -> {
          IdentityAssertionException e =
              assertThrows(
                  IdentityAssertionException.class,
                  () -> auth.user(Map.of("x-nnumbers-identity", token)));
          assertEquals(motivo, e.reason());
        });
  }

  static String b64(String texto) {
    return Base64.getUrlEncoder()
        .withoutPadding()
        .encodeToString(texto.getBytes(StandardCharsets.UTF_8));
  }
}

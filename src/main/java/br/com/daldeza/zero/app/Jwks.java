package br.com.daldeza.zero.app;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * O conjunto de chaves do broker, guardado e renovado.
 *
 * <p>O conjunto fica guardado por um tempo e é buscado de novo quando vence ou quando aparece uma
 * chave desconhecida.
 */
final class Jwks {

  /** Depois deste tempo, o conjunto é buscado de novo. */
  private static final long VALIDADE_MS = 300_000;

  /** Intervalo mínimo entre buscas provocadas por uma chave desconhecida. */
  private static final long INTERVALO_MINIMO_DE_BUSCA_MS = 10_000;

  /** Prazo de cada pedido ao endereço do JWKS. */
  private static final Duration PRAZO_DO_PEDIDO = Duration.ofSeconds(10);

  private final String url;
  private final HttpClient http;
  private final Clock clock;

  private final Object trava = new Object();
  /**
   * Guarded by trava and replaced whole by an immutable copy. buscadaEm stays 0 until the first
   * successful fetch, so with an epoch-based clock the first lookup counts as stale.
   */
  private Map<String, Jwk> conjunto = Map.of();
  private long buscadaEm;

  Jwks(String url, HttpClient http, Clock clock) {
    this.url = Objects.requireNonNull(url, "url");
    this.http = Objects.requireNonNull(http, "httpClient");
    this.clock = Objects.requireNonNull(clock, "clock");
  }

  /** A chave de identificador {@code kid}; falha se o broker não a publica. */
  Jwk key(String kid) {
    Objects.requireNonNull(kid, "kid");
    synchronized (trava) {
      long agora = clock.millis();
      // Stale after five minutes: with a fetch at t=0, a lookup at 300001 ms fetches again.
      boolean vencida = agora - buscadaEm > VALIDADE_MS;
      Jwk chave = conjunto.get(kid);
      if (chave != null && !vencida) return chave;

      // Vencido, ou uma chave que ainda não enxergamos: busca de novo, respeitando o intervalo mínimo.
      if (vencida || agora - buscadaEm > INTERVALO_MINIMO_DE_BUSCA_MS) atualizar();
      chave = conjunto.get(kid);
      if (chave == null) {
        throw new IdentityAssertionException("assinada por uma chave que o broker não publica");
      }
      return chave;
    }
  }

  /**
   * Runs while trava is held, so concurrent lookups wait up to the ten-second request timeout. On
   * any failure conjunto and buscadaEm keep their old values, so the next lookup tries again.
   */
  private void atualizar() {
    final HttpRequest pedido;
    try {
      pedido =
          HttpRequest.newBuilder(URI.create(url))
              .header("accept", "application/jwk-set+json, application/json")
              .timeout(PRAZO_DO_PEDIDO)
              .GET()
              .build();
    } catch (IllegalArgumentException e) {
      throw new IdentityAssertionException("as chaves do broker não estão disponíveis (" + e.getMessage() + ")");
    }
    try {
      HttpResponse<String> resposta =
          http.send(pedido, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
      if (resposta.statusCode() != 200) {
        throw new IOException("HTTP " + resposta.statusCode());
      }
      Map<String, Object> corpo = Json.parseObject(resposta.body());
      Map<String, Jwk> novo = new LinkedHashMap<>();
      List<Object> chaves = Json.asList(corpo.get("keys"));
      if (chaves != null) {
        for (Object item : chaves) {
          Map<String, Object> objeto = Json.asObject(item);
          if (objeto == null) continue;
          Jwk chave = Jwk.from(objeto);
          if (chave != null) novo.put(chave.kid(), chave);
        }
      }
      // Replaced only after a complete, parsed set. Non-object items and items without a kid are
      // skipped, and a later duplicate kid wins.
      conjunto = Map.copyOf(novo);
      buscadaEm = clock.millis();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IdentityAssertionException("as chaves do broker não estão disponíveis (interrompido)");
    } catch (IOException | Json.JsonException e) {
      throw new IdentityAssertionException("as chaves do broker não estão disponíveis (" + e.getMessage() + ")");
    }
  }
}

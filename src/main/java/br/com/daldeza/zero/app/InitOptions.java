package br.com.daldeza.zero.app;

import java.net.http.HttpClient;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opções de inicialização. Sem nenhuma, lê o ambiente do processo.
 *
 * <p>O {@link #httpClient} e o {@link #clock} são trocáveis, o que permite testar sem rede e sem
 * depender do relógio.
 */
public final class InitOptions {

  private final Map<String, String> env;
  private final HttpClient httpClient;
  private final Clock clock;

  private InitOptions(Map<String, String> env, HttpClient httpClient, Clock clock) {
    this.env = env;
    this.httpClient = httpClient;
    this.clock = clock;
  }

  /** Ambiente e relógio do processo, sem cliente HTTP informado. */
  public static InitOptions defaults() {
    // A null client means none was given.
    return new InitOptions(System.getenv(), null, Clock.systemUTC());
  }

  /** Troca o ambiente lido. Entradas com chave ou valor nulo são descartadas. */
  public InitOptions env(Map<String, String> env) {
    // Nulls are removed first, because Map.copyOf rejects null keys and values. The copy also cuts
    // the link to the caller's map. A null map gives an empty env, not the process env.
    return new InitOptions(env == null ? Map.of() : Map.copyOf(entradaSemNulos(env)), httpClient, clock);
  }

  /** Troca o cliente HTTP. */
  public InitOptions httpClient(HttpClient httpClient) {
    return new InitOptions(env, httpClient, clock);
  }

  /** Troca o relógio que confere o prazo da asserção. */
  public InitOptions clock(Clock clock) {
    return new InitOptions(env, httpClient, clock);
  }

  Map<String, String> env() {
    return env;
  }

  HttpClient httpClient() {
    return httpClient;
  }

  Clock clock() {
    // clock(null) is allowed. It falls back to the system UTC clock when read.
    return clock == null ? Clock.systemUTC() : clock;
  }

  private static Map<String, String> entradaSemNulos(Map<String, String> env) {
    Map<String, String> limpo = new LinkedHashMap<>();
    for (Map.Entry<String, String> e : env.entrySet()) {
      if (e.getKey() != null && e.getValue() != null) {
        limpo.put(e.getKey(), e.getValue());
      }
    }
    return limpo;
  }

  @Override
  public String toString() {
    // Só os nomes do env: os valores podem conter segredos.
    return "InitOptions[env="
        + env.keySet()
        + ", httpClient="
        + (httpClient == null ? "padrão" : "informado")
        + ", clock="
        + clock
        + "]";
  }
}

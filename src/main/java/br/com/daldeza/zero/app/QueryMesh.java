package br.com.daldeza.zero.app;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * A consulta roda em nome de quem entrou, e as políticas de dados da organização decidem sobre
 * ela.
 *
 * <p>Obtenha um pela sua instância de {@link AppContext}. As variantes síncronas parecem chamadas
 * ordinárias; as {@code *Async} devolvem um {@link java.util.concurrent.CompletableFuture}.
 */
public interface QueryMesh {

  /**
   * Roda a consulta em nome de quem entrou.
   *
   * @param headers os cabeçalhos de entrada, para descobrir quem fez a requisição.
   * @param sql a consulta a ser executada.
   * @return o resultado da consulta.
   */
  QueryResult query(HeaderSource headers, String sql);

  /** Como {@link #query(HeaderSource, String)}, com {@link QueryOptions} de rodada. */
  QueryResult query(HeaderSource headers, String sql, QueryOptions options);

  /** Variante para quem passa um mapa de cabeçalhos em vez de uma fonte {@link HeaderSource}. */
  QueryResult query(Map<String, ?> headers, String sql);

  /** Variante com mapa de cabeçalhos e {@link QueryOptions} de rodada. */
  QueryResult query(Map<String, ?> headers, String sql, QueryOptions options);

  /** Variante assíncrona. */
  CompletableFuture<QueryResult> queryAsync(HeaderSource headers, String sql, QueryOptions options);

  /** Atalho assíncrono de {@link #queryAsync(HeaderSource, String, QueryOptions)}. */
  default CompletableFuture<QueryResult> queryAsync(HeaderSource headers, String sql) {
    // The async shortcuts delegate with QueryOptions.defaults(), so implementations supply only
    // the forms that take options.
    return queryAsync(headers, sql, QueryOptions.defaults());
  }

  /** Variante assíncrona com mapa de cabeçalhos e {@link QueryOptions} de rodada. */
  CompletableFuture<QueryResult> queryAsync(
      Map<String, ?> headers, String sql, QueryOptions options);

  /** Atalho assíncrono para o mapa de cabeçalhos de entrada. */
  default CompletableFuture<QueryResult> queryAsync(Map<String, ?> headers, String sql) {
    // A call without options gets exactly what QueryOptions.defaults() returns, for header maps as
    // for HeaderSource.
    return queryAsync(headers, sql, QueryOptions.defaults());
  }
}

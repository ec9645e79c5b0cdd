package br.com.daldeza.zero.app;

import java.util.List;

/**
 * Cabeçalhos de uma requisição, como uma visão de leitura. Desacoplado do servidor HTTP.
 */
@FunctionalInterface
public interface HeaderSource {

  /** O primeiro valor do cabeçalho, ou nulo. */
  String value(String name);

  /**
   * Todos os valores do cabeçalho.
   *
   * <p>Quem só sabe ler um valor herda o padrão, que devolve no máximo um: o de {@link #value}.
   */
  default List<String> values(String name) {
    // Never returns null. An absent header gives an empty list.
    String value = value(name);
    return value == null ? List.of() : List.of(value);
  }
}

package br.com.daldeza.zero.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Cabeçalho da requisição por nome, de qualquer jeito que chegue. A caixa do nome não importa.
 */
final class Headers {

  /** O cabeçalho da asserção. */
  static final String IDENTIDADE = "x-nnumbers-identity";

  private Headers() {}

  /**
   * O valor do cabeçalho de identidade, se traz um. Nulo, a requisição não tem usuário.
   *
   * <p>Mais de um valor é recusado: não há como saber qual deles vale.
   */
  static String identity(HeaderSource source) {
    Objects.requireNonNull(source, "headers");
    // Custom sources may return null here, and that is treated as no header.
    List<String> valores = source.values(IDENTIDADE);
    if (valores == null || valores.isEmpty()) {
      return null;
    }

    // Pula valores nulos. Se o único que sobrou é vazio, é ausência, não valor.
    List<String> presentes = new ArrayList<>(valores.size());
    for (String valor : valores) {
      if (valor != null) {
        presentes.add(valor);
      }
    }
    // The count is taken after nulls are dropped, so [null, "x"] is one value. ["", "x"] is two
    // values and is refused, even though one is empty.
    if (presentes.size() > 1) {
      throw new IdentityAssertionException("mais de uma asserção na requisição");
    }
    if (presentes.isEmpty()) {
      return null;
    }
    String valor = presentes.get(0);
    // An empty single value means absence, so an empty header never reaches parsing.
    return valor.isEmpty() ? null : valor;
  }

  /**
   * Cabeçalhos de um mapa, que é o formato da maioria dos frameworks. Os valores de nomes que só
   * diferem na caixa se somam, e a busca não diferencia caixa.
   */
  static HeaderSource of(Map<String, ?> headers) {
    Objects.requireNonNull(headers, "headers");
    // Snapshot taken at call time. Changes to the framework's map afterwards are not seen.
    Map<String, List<String>> copia = new LinkedHashMap<>();
    for (Map.Entry<String, ?> e : headers.entrySet()) {
      String nome = e.getKey();
      // Entries with a null name cannot be looked up by name, so they are skipped.
      if (nome == null) {
        continue;
      }
      List<String> valores = new ArrayList<>();
      coletar(e.getValue(), valores);
      // "X-A" and "x-a" stay separate keys here. The case-insensitive scan below merges their
      // values in insertion order.
      copia.computeIfAbsent(nome, k -> new ArrayList<>()).addAll(valores);
    }
    return new HeaderSource() {
      @Override
      public String value(String name) {
        List<String> valores = values(name);
        return valores.isEmpty() ? null : valores.get(0);
      }

      @Override
      public List<String> values(String name) {
        List<String> encontrados = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : copia.entrySet()) {
          if (e.getKey().equalsIgnoreCase(name)) {
            encontrados.addAll(e.getValue());
          }
        }
        return encontrados;
      }
    };
  }

  /** {@code String}, lista, array ou o que o framework tiver: tudo vira uma lista de textos. */
  private static void coletar(Object valor, List<String> destino) {
    if (valor == null) {
      return;
    }
    if (valor instanceof String texto) {
      destino.add(texto);
      return;
    }
    if (valor instanceof Iterable<?> iteravel) {
      // Nested lists and arrays are flattened recursively. Null items are dropped.
      for (Object item : iteravel) {
        coletar(item, destino);
      }
      return;
    }
    if (valor instanceof Object[] array) {
      for (Object item : array) {
        coletar(item, destino);
      }
      return;
    }
    // Any other type becomes a value through String.valueOf.
    destino.add(String.valueOf(valor));
  }
}

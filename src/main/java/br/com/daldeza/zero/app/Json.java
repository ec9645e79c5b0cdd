/*
 * Turns JSON text into nested LinkedHashMap, ArrayList, String, Boolean, Long, BigDecimal and null
 * values, and turns such values back into compact JSON. Reading is recursive descent. A fresh
 * instance per parse call holds the text, a cursor and a nesting counter, and each private reader
 * starts at the cursor and leaves it just past what it consumed. Writing is static and recursive,
 * with its own depth limit. The asObject, asList, text and integer helpers inspect decoded values
 * without casts and return null when the type does not match.
 */
package br.com.daldeza.zero.app;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON mínimo. Leitura devolve {@code Map<String, Object>}, {@code List<Object>}, {@code String},
 * {@code Boolean}, {@code Long}, {@code BigDecimal} e {@code null}.
 */
final class Json {

  /**
   * Até onde o JSON pode se aninhar. Um sem fim de colchetes não pode derrubar a thread de quem
   * está lendo por estouro de pilha.
   */
  static final int PROFUNDIDADE_MAXIMA = 128;

  private final String texto;
  /**
   * Cursor into texto. Every reader advances it, and erro reports its value at the moment of
   * failure.
   */
  private int posicao;
  /**
   * Incremented by entrar and decremented only when an object or list closes normally. After an
   * exception it is left as is, since the instance is discarded.
   */
  private int profundidade;

  private Json(String texto) {
    this.texto = texto;
  }

  // ---------------------------------------------------------------- ler

  /** Lê um documento qualquer. */
  static Object parse(String texto) {
    if (texto == null) throw new JsonException("texto nulo");
    Json p = new Json(texto);
    p.pularEspacos();
    Object valor = p.valor();
    p.pularEspacos();
    // Rejects trailing data, e.g. "1 2" parses 1, skips the space, and stops at 2 of 3 chars with
    // "sobrou conteúdo na posição 2".
    if (p.posicao != p.texto.length()) throw p.erro("sobrou conteúdo");
    return valor;
  }

  /** Lê um documento e exige que seja um objeto. */
  static Map<String, Object> parseObject(String texto) {
    Object valor = parse(texto);
    Map<String, Object> objeto = asObject(valor);
    if (objeto == null) throw new JsonException("o documento não é um objeto");
    return objeto;
  }

  // ---------------------------------------------------------------- escrever

  static String write(Object valor) {
    StringBuilder b = new StringBuilder();
    escrever(b, valor, 0);
    return b.toString();
  }

  /** Devolve {@code texto} entre aspas, com escapes padrão. */
  static String quote(String texto) {
    StringBuilder b = new StringBuilder(texto.length() + 2);
    b.append('"');
    for (int i = 0; i < texto.length(); i++) {
      char c = texto.charAt(i);
      switch (c) {
        case '"' -> b.append("\\\"");
        case '\\' -> b.append("\\\\");
        case '\n' -> b.append("\\n");
        case '\r' -> b.append("\\r");
        case '\t' -> b.append("\\t");
        case '\b' -> b.append("\\b");
        case '\f' -> b.append("\\f");
        default -> {
          if (c < 0x20 || c == 0x7f) b.append(String.format("\\u%04x", (int) c));
          else b.append(c);
        }
      }
    }
    b.append('"');
    return b.toString();
  }

  // ---------------------------------------------------------------- acessores

  static Map<String, Object> asObject(Object valor) {
    if (valor instanceof Map<?, ?> mapa) {
      Map<String, Object> objeto = new LinkedHashMap<>();
      for (Map.Entry<?, ?> e : mapa.entrySet()) {
        // Non-String keys are dropped silently. The result is a new map, so changes to it do not
        // reach the input.
        if (e.getKey() instanceof String chave) objeto.put(chave, e.getValue());
      }
      return objeto;
    }
    return null;
  }

  static List<Object> asList(Object valor) {
    if (valor instanceof List<?> lista) return new ArrayList<>(lista);
    return null;
  }

  static String text(Map<String, Object> objeto, String chave) {
    // Null both when the key is absent and when its value is not a String.
    return objeto.get(chave) instanceof String s ? s : null;
  }

  static Long integer(Map<String, Object> objeto, String chave) {
    Object valor = objeto.get(chave);
    if (valor instanceof Long l) return l;
    if (valor instanceof Integer i) return i.longValue();
    // A BigDecimal counts only if it is an exact whole number in long range: 2.0 gives 2, while
    // 2.5 or 1e30 give null.
    if (valor instanceof BigDecimal d) {
      try {
        return d.longValueExact();
      } catch (ArithmeticException e) {
        return null;
      }
    }
    return null;
  }

  // ---------------------------------------------------------------- análise

  private Object valor() {
    if (posicao >= texto.length()) throw erro("fim inesperado");
    return switch (texto.charAt(posicao)) {
      case '{' -> objeto();
      case '[' -> lista();
      case '"' -> aspas();
      case 't' -> literal("true", Boolean.TRUE);
      case 'f' -> literal("false", Boolean.FALSE);
      case 'n' -> literal("null", null);
      // Any other first character goes to numero, which rejects anything that does not start with
      // '-' or a digit.
      default -> numero();
    };
  }

  private Map<String, Object> objeto() {
    // Depth is counted before '{' is consumed, so this object itself counts toward the limit.
    entrar();
    Map<String, Object> objeto = new LinkedHashMap<>();
    posicao++; // '{'
    pularEspacos();
    if (olhar('}')) {
      posicao++;
      profundidade--;
      return objeto;
    }
    while (true) {
      pularEspacos();
      // After a comma this also rejects a trailing comma, e.g. {"a":1,} fails here on '}'.
      if (posicao >= texto.length() || texto.charAt(posicao) != '"') {
        throw erro("chave sem aspas");
      }
      String chave = aspas();
      pularEspacos();
      exigir(':');
      pularEspacos();
      // With a duplicate key the later value replaces the earlier one.
      objeto.put(chave, valor());
      pularEspacos();
      if (olhar(',')) {
        posicao++;
        continue;
      }
      exigir('}');
      profundidade--;
      return objeto;
    }
  }

  private List<Object> lista() {
    entrar();
    List<Object> lista = new ArrayList<>();
    posicao++; // '['
    pularEspacos();
    if (olhar(']')) {
      posicao++;
      profundidade--;
      return lista;
    }
    while (true) {
      pularEspacos();
      // A trailing comma such as [1,] reaches valor on ']' and fails in numero as "número
      // inválido".
      lista.add(valor());
      pularEspacos();
      if (olhar(',')) {
        posicao++;
        continue;
      }
      exigir(']');
      profundidade--;
      return lista;
    }
  }

  private String aspas() {
    exigir('"');
    StringBuilder b = new StringBuilder();
    while (true) {
      if (posicao >= texto.length()) throw erro("texto sem fim");
      // Raw control characters inside a string are kept as they are rather than rejected.
      char c = texto.charAt(posicao++);
      if (c == '"') return b.toString();
      if (c != '\\') {
        b.append(c);
        continue;
      }
      if (posicao >= texto.length()) throw erro("escape sem fim");
      switch (texto.charAt(posicao++)) {
        case '"' -> b.append('"');
        case '\\' -> b.append('\\');
        case '/' -> b.append('/');
        case 'n' -> b.append('\n');
        case 'r' -> b.append('\r');
        case 't' -> b.append('\t');
        case 'b' -> b.append('\b');
        case 'f' -> b.append('\f');
        case 'u' -> b.append(codigoHex());
        default -> throw erro("escape desconhecido");
      }
    }
  }

  private char codigoHex() {
    if (posicao + 4 > texto.length()) throw erro("escape unicode incompleto");
    int valor = 0;
    for (int i = 0; i < 4; i++) {
      int digito = Character.digit(texto.charAt(posicao + i), 16);
      if (digito < 0) throw erro("escape unicode inválido");
      valor = valor * 16 + digito;
    }
    posicao += 4;
    // Four hex digits give at most 0xFFFF, which always fits in a char.
    return (char) valor;
  }

  private Object numero() {
    int inicio = posicao;
    if (olhar('-')) posicao++;
    // A leading zero ends the integer part, so "01" reads 0 and leaves "1" for parse to reject as
    // leftover content.
    if (olhar('0')) posicao++;
    else if (digito()) {
      while (digito()) posicao++;
    } else {
      throw erro("número inválido");
    }
    boolean inteiro = true;
    if (olhar('.')) {
      inteiro = false;
      posicao++;
      if (!digito()) throw erro("número inválido");
      while (digito()) posicao++;
    }
    if (olhar('e') || olhar('E')) {
      inteiro = false;
      posicao++;
      if (olhar('+') || olhar('-')) posicao++;
      if (!digito()) throw erro("número inválido");
      while (digito()) posicao++;
    }
    String numero = texto.substring(inicio, posicao);
    if (inteiro) {
      try {
        // Integers that overflow long fall through to BigDecimal, e.g. 9223372036854775808.
        return Long.valueOf(numero);
      } catch (NumberFormatException ignorado) {
        return new BigDecimal(numero);
      }
    }
    // Any fraction or exponent gives a BigDecimal, even "1e2", which integer() later converts to
    // 100.
    return new BigDecimal(numero);
  }

  private Object literal(String esperado, Object valor) {
    // Only the literal's own characters are checked. In "truex" the x is caught afterwards by the
    // caller.
    if (!texto.startsWith(esperado, posicao)) throw erro("valor inválido");
    posicao += esperado.length();
    return valor;
  }

  private void exigir(char c) {
    if (posicao >= texto.length() || texto.charAt(posicao) != c) {
      throw erro("esperava '" + c + "'");
    }
    posicao++;
  }

  private boolean olhar(char c) {
    return posicao < texto.length() && texto.charAt(posicao) == c;
  }

  private boolean digito() {
    return posicao < texto.length() && texto.charAt(posicao) >= '0' && texto.charAt(posicao) <= '9';
  }

  private void pularEspacos() {
    while (posicao < texto.length()) {
      char c = texto.charAt(posicao);
      // Only space, tab, newline and carriage return count as whitespace.
      if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
      posicao++;
    }
  }

  private void entrar() {
    profundidade++;
    // Allows 128 nested containers. Opening the 129th throws.
    if (profundidade > PROFUNDIDADE_MAXIMA) throw erro("aninhamento demais");
  }

  private JsonException erro(String motivo) {
    return new JsonException(motivo + " na posição " + posicao);
  }

  // ---------------------------------------------------------------- escrita

  private static void escrever(StringBuilder b, Object valor, int nivel) {
    // Children receive nivel + 1, so any value more than 128 levels below the top fails, scalars
    // included.
    if (nivel > PROFUNDIDADE_MAXIMA) throw new JsonException("aninhamento demais");
    if (valor == null) {
      b.append("null");
      return;
    }
    if (valor instanceof String s) {
      b.append(quote(s));
      return;
    }
    if (valor instanceof Boolean booleano) {
      b.append(booleano ? "true" : "false");
      return;
    }
    if (valor instanceof Number numero) {
      escreverNumero(b, numero);
      return;
    }
    if (valor instanceof Map<?, ?> mapa) {
      b.append('{');
      boolean primeiro = true;
      for (Map.Entry<?, ?> e : mapa.entrySet()) {
        // Unlike asObject, writing throws on a non-String key instead of skipping it.
        if (!(e.getKey() instanceof String chave)) throw new JsonException("chave que não é texto");
        if (!primeiro) b.append(',');
        primeiro = false;
        b.append(quote(chave)).append(':');
        escrever(b, e.getValue(), nivel + 1);
      }
      b.append('}');
      return;
    }
    // Checked before Object[]. Primitive arrays and other types match neither and reach the final
    // throw.
    if (valor instanceof Iterable<?> iteravel) {
      b.append('[');
      boolean primeiro = true;
      for (Object item : iteravel) {
        if (!primeiro) b.append(',');
        primeiro = false;
        escrever(b, item, nivel + 1);
      }
      b.append(']');
      return;
    }
    if (valor instanceof Object[] array) {
      b.append('[');
      for (int i = 0; i < array.length; i++) {
        if (i > 0) b.append(',');
        escrever(b, array[i], nivel + 1);
      }
      b.append(']');
      return;
    }
    throw new JsonException("não sei escrever " + valor.getClass().getName());
  }

  private static void escreverNumero(StringBuilder b, Number numero) {
    // NaN and infinities have no JSON form. Other Numbers are written via toString, and a
    // BigDecimal may print as 1E+2, which is still a valid JSON number.
    if (numero instanceof Double || numero instanceof Float) {
      double d = numero.doubleValue();
      if (!Double.isFinite(d)) throw new JsonException("número não finito");
    }
    b.append(numero);
  }

  /**
   * Unchecked, so parse and write declare nothing. Jwks.atualizar catches it alongside IOException
   * and rethrows as an identity failure.
   */
  static final class JsonException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    JsonException(String message) {
      super(message);
    }
  }
}

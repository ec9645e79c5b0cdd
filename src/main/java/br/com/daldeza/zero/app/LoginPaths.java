package br.com.daldeza.zero.app;

import java.nio.charset.StandardCharsets;

/** Os caminhos de entrada e de saída da identidade do broker. */
final class LoginPaths {

  static final String LOGIN = "/.nnumbers/auth/login";
  static final String LOGOUT = "/.nnumbers/auth/logout";
  static final String SESSION = "/.nnumbers/auth/session";

  /** Tudo aqui pertence ao Zero, e nada aqui pertence ao app. */
  private static final String RESERVADO = "/.nnumbers/";

  /** Um retorno maior que isto não é um caminho. */
  private static final int TAMANHO_MAXIMO_DO_RETORNO = 2048;

  /** Caracteres que {@link #encode(String)} deixa sem escapar. */
  private static final String PERMITIDOS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.!~*'()";

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private LoginPaths() {}

  static String loginPath(String returnTo) {
    return LOGIN + "?return_to=" + encode(safeReturn(returnTo));
  }

  /** Só o que pode ser um caminho da própria organização passa. */
  static String safeReturn(String returnTo) {
    // Anything that is not a single-slash absolute path falls back to "/". "//host" and
    // backslashes can be read by browsers as another host, and paths under /.nnumbers/ would lead
    // back into the login routes.
    if (returnTo == null
        || returnTo.isEmpty()
        || returnTo.length() > TAMANHO_MAXIMO_DO_RETORNO
        || !returnTo.startsWith("/")
        || returnTo.startsWith("//")
        || returnTo.indexOf('\\') >= 0
        || returnTo.startsWith(RESERVADO)) {
      return "/";
    }
    // Caracteres de controle não fazem parte de um caminho.
    int ponto;
    // Walks code points, so a supplementary char is tested once. A control char or DEL anywhere
    // gives "/".
    for (int i = 0; i < returnTo.length(); i += Character.charCount(ponto)) {
      ponto = returnTo.codePointAt(i);
      if (ponto < 0x20 || ponto == 0x7f) return "/";
    }
    return returnTo;
  }

  /** Codifica os bytes UTF-8 de {@code texto} em percent-encoding, exceto os permitidos. */
  static String encode(String texto) {
    byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
    StringBuilder b = new StringBuilder(bytes.length * 3);
    // Every byte outside PERMITIDOS becomes %XX in uppercase hex, the slash included. For example,
    // "/a b" gives "%2Fa%20b" and "é" gives "%C3%A9".
    for (byte valor : bytes) {
      int c = valor & 0xff;
      if (c < 0x80 && PERMITIDOS.indexOf(c) >= 0) {
        b.append((char) c);
      } else {
        b.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
      }
    }
    return b.toString();
  }
}

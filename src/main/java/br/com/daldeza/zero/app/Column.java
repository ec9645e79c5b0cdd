package br.com.daldeza.zero.app;

/** Definição de uma coluna. */
public record Column(String name, String type) {}

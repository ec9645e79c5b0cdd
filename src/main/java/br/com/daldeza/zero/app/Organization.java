package br.com.daldeza.zero.app;

/** A organização a que o app pertence. */
public record Organization(String id, String slug) {}

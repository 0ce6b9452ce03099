package com.zenravio.weapongirl;

/**
 * Inherits everything from com.zenravio.s80.Application unchanged.
 */
public class Application extends com.zenravio.s80.Application{
}

/*
 * Pairs a log tag with a writer's name, both fixed when constructed.
 */
package com.evrivel.unreal;

/**
 * A named log source: a tag for the engine's log and the class that writes under it.
 */
public class Logger
{
	private final String tag;
	private final String name;

	public Logger(String tag, String name)
	{
		this.tag = tag;
		this.name = name;
	}
}

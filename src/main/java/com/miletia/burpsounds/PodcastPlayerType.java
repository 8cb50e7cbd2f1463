/*
 * Names the one way episodes are played: streaming, with nothing else to choose.
 */
package com.miletia.burpsounds;

/**
 * How episodes are played. Only streaming exists.
 */
public enum PodcastPlayerType {
    STREAM
}

package com.zenvavan.glocomgo.utils;

/**
 * A group chat icon is drawn for three or more participants only.
 */
public class InvalidParticipantCountException extends RuntimeException {
}

package com.calmenia.support;

/** The kinds of record EventLogger sends to the server. */
public enum RequestType {
	TYPE_ADD_INSTALL, TYPE_EVENT, TYPE_USER
}

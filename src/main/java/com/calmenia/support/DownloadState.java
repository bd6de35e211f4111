package com.calmenia.support;

public enum DownloadState {
	NOT_STARTED, WAITING_TO_BEGIN, IN_PROGRESS, Ended
}

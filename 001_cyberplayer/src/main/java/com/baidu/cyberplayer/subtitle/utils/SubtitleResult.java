/*
 * Pairs a value of type T with an optional SubtitleError; of() wraps a plain value and leaves the
 * error null.
 */
package com.baidu.cyberplayer.subtitle.utils;

public class SubtitleResult<T> {

    public T value;
    public SubtitleError error;

    public static <T> SubtitleResult<T> of(T value) {
        return new SubtitleResult<T>(value, null);
    }

    public SubtitleResult(T value, SubtitleError error) {
        this.value = value;
        this.error = error;
    }

    public SubtitleResult() {
    }
}

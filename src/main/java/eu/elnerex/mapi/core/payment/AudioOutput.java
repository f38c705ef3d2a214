/*
 * Immutable holder whose all-arguments constructor takes text lines, output device target and
 * language code, in that order; getters are fluent, as in outDeviceTarget().
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.terminal.LanguageCode;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Text the terminal wants spoken or played.
 */
@Getter
@ToString
@AllArgsConstructor
@Accessors(fluent = true)
public class AudioOutput {
    private final List<TextLine> textLines;
    private final String outDeviceTarget;
    private final LanguageCode languageCode;
}

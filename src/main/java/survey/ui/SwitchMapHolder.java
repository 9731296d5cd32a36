/*
 * Builds a table once, when the class loads, that maps a QuestionType ordinal to a branch number
 * from 1 to 7, so code can switch on that number instead of on the enum.
 */
package survey.ui;

import app.comment.QuestionType;
import app.comment.QuestionTypeCompanion;

public abstract class SwitchMapHolder {
    // Maps each question type's ordinal to its branch number
    public static final int[] $SwitchMap$app$comment$QuestionType;

    static {
        // Sized to the number of QuestionType constants. Any ordinal not assigned below keeps 0.
        int[] mapping = new int[QuestionType.values().length];
        try {
            QuestionTypeCompanion companion = QuestionType.Companion;
            // Each assignment has its own try block, so a NoSuchFieldError leaves only that entry
            // at 0 and the remaining entries are still filled.
            mapping[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            QuestionTypeCompanion companion = QuestionType.Companion;
            mapping[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            QuestionTypeCompanion companion = QuestionType.Companion;
            // Ordinals are not mapped in order: ordinal 6 gets branch 3, while ordinal 2 gets
            // branch 5.
            mapping[6] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            QuestionTypeCompanion companion = QuestionType.Companion;
            mapping[4] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            QuestionTypeCompanion companion = QuestionType.Companion;
            mapping[2] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            QuestionTypeCompanion companion = QuestionType.Companion;
            mapping[5] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            QuestionTypeCompanion companion = QuestionType.Companion;
            mapping[3] = 7;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$comment$QuestionType = mapping;
    }
}

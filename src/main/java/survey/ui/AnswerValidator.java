/*
 * Checks whether a page of survey questions has acceptable answers. Each question's required flag
 * is read according to its kind, and a required question must have an answer of the matching kind
 * under its question id, with non-empty content. The first failing question ends the check with
 * false. An empty list, or one where no question fails, gives true.
 */
package survey.ui;

import java.util.List;
import java.util.Map;

import kotlin.text.StringsKt;

public abstract class AnswerValidator {

    public static final boolean validate(List<? extends RatingBase> questions, Map<Long, ? extends Answer> answers) {
        // Both arguments must be non-null, because getClass throws NullPointerException on null.
        questions.getClass();
        answers.getClass();
        if (questions.isEmpty()) {
            return true;
        }

        for (RatingBase q : questions) {
            boolean required;
            if (q instanceof FreeTextQuestion) {
                required = ((FreeTextQuestion) q).isRequired;
            }
            else if (q instanceof OptionsQuestion) {
                required = ((OptionsQuestion) q).isRequired;
            }
            else if (q instanceof RatingItem) {
                required = ((RatingItem) q).isRequired;
            }
            else if (q instanceof MarkQuestion) {
                required = ((MarkQuestion) q).isRequired;
            }
            else {
                // Any other question kind counts as not required, so it always passes.
                required = q instanceof BooleanQuestion ? ((BooleanQuestion) q).isRequired : false;
            }

            // Questions that are not required always pass
            boolean valid = true;
            if (required) {
                Answer a;
                if (q instanceof FreeTextQuestion) {
                    a = answers.get(((FreeTextQuestion) q).questionId);
                    // Text made only of whitespace fails, since "  " trims to length 0. A missing
                    // answer, or an answer of another kind, also fails.
                    valid = a instanceof TextAnswer && StringsKt.trim(((TextAnswer) a).value).toString().length() > 0;
                }
                else if (q instanceof OptionsQuestion) {
                    a = answers.get(((OptionsQuestion) q).questionId);
                    // A multi-choice answer needs at least one selected id. A single-choice answer
                    // needs a non-blank value. Any other answer kind fails.
                    valid = a instanceof MultiChoiceAnswer
                            ? !((MultiChoiceAnswer) a).selectedIds.isEmpty()
                            : a instanceof SingleChoiceAnswer && !StringsKt.isBlank(((SingleChoiceAnswer) a).value);
                }
                else if (q instanceof RatingItem) {
                    a = answers.get(((RatingItem) q).questionId);
                    // Only a value above zero counts, so 0 or a negative number is treated as no
                    // rating.
                    valid = a instanceof NumberAnswer && ((NumberAnswer) a).value > 0L;
                }
                else if (q instanceof MarkQuestion) {
                    a = answers.get(((MarkQuestion) q).questionId);
                    valid = a instanceof NumberAnswer && ((NumberAnswer) a).value > 0L;
                }
                else if (q instanceof BooleanQuestion) {
                    a = answers.get(((BooleanQuestion) q).questionId);
                    // Any BooleanAnswer passes, whether it holds true or false, because the
                    // presence of the answer is what matters.
                    valid = a instanceof BooleanAnswer;
                }
            }

            if (!valid) {
                return false;
            }
        }

        return true;
    }
}

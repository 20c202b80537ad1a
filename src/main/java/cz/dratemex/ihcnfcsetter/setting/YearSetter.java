/*
 * Takes the single YearField constant with any number of untyped values.
 */
package cz.dratemex.ihcnfcsetter.setting;

public interface YearSetter {
    enum YearField
    {
        year
    }

    void performYearAction(YearField field, Object... values);
}

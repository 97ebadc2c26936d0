/*
 * Adds no checks of its own; validation is exactly what the HRDataBaseValidator base class
 * performs.
 */
package kd.tdc.tlmg.opplugin.validator.talentfile;

import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class TalentFileUpdateValidator extends HRDataBaseValidator {


    @Override
    public void validate() {
        super.validate();
    }
}

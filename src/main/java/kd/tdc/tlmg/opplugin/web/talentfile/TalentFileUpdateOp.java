/*
 * Update operation for talent files whose only job is to add TalentFileUpdateValidator to the
 * validators the base class registers.
 */
package kd.tdc.tlmg.opplugin.web.talentfile;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tdc.tlmg.opplugin.validator.talentfile.TalentFileUpdateValidator;

public class TalentFileUpdateOp extends HRDataBaseOp {
    /**
     * Adds no field keys beyond those already in the event args.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs preparePropertysEventArgs) {

    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs addValidatorsEventArgs) {
        super.onAddValidators(addValidatorsEventArgs);
        // Added after the base class has registered its own validators.
        addValidatorsEventArgs.addValidator(new TalentFileUpdateValidator());
    }
}

/*
 * Codes passed as ints to StringParser.getChoosePeriod that ask for no step, a forward step or a
 * backward step of the chosen period.
 */
package com.selnetix.chiefpos_trk.PageFragmentReceiptDetail;

public enum PeriodType
{
    DO_NOTHING(0),
    GET_FORWARD_PERIOD(1),
    GET_BACKWARD_PERIOD(2);

    public int value;

    PeriodType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}

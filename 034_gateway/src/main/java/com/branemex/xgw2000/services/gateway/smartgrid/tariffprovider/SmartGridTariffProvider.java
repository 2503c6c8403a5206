package com.branemex.xgw2000.services.gateway.smartgrid.tariffprovider;

import com.branemex.xgw2000.services.gateway.smartgrid.SmartGridService;
import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;

/**
 * SmartGrid Tariff Provider interface.
 *
 */
public interface SmartGridTariffProvider {

    /**
     * Identifier of Tariff Plan provider
     */
    public static final String TARIFF_PLAN_MODE = "smart.grid.tariff.plan.mode";

    /**
     * Returns mode of TariffPlan calculation.
     * @return can be null if there is no TariffPlanProvider
     */
    public String getTariffPlanMode();

    /**
     * Returns the application pages if any.
     * @return null if there are no pages to add
     */
    public ApplicationSubpage[] getApplicationSubpages();

    /**
     * Returns array of current day tariff periods.
     * @return can be null if there is no tariffs info available
     */
    public int[] getCurrentDayTariffPeriods();

    /**
     * Returns array of next day tariff periods.
     * @return can be null if there is no tariffs info available
     */
    public int[] getNextDayTariffPeriods();

    /**
     * Returns tariff plan for tariff period of current day.
     * If no information for given index available, then should return 0;
     * @param index
     * @return used in calculations to choose tariff plan from SmartGridProvider
     */
    public int getCurrentDayTariffPlan(int index);

    /**
     * Returns tariff plan for tariff period of next day.
     * If no information for given index available, then should return 0;
     * @param index
     * @return used in calculations to choose tariff plan from SmartGridProvider
     */
    public int getNextDayTariffPlan(int index);


    /***
     * Service interface for communication with SmartGridService.
     */
    public void setSmartGridService(SmartGridService sgs);

}

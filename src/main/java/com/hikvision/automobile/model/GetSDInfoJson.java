/*
 * Holds the SD card reply. The snake_case names match its keys, and the space fields are ints so
 * that the negative status codes come through unchanged.
 */
package com.hikvision.automobile.model;

/**
 * The SD card state (msg 100). Space in MB; -1/-1 no card, -2/-2 card too small.
 */
public class GetSDInfoJson {
    private int total_space;
    /**
     * Read this together with total_space. When both are negative they are a status code, not a
     * size, so check the sign before treating either as MB.
     */
    private int free_space;
    private String residual_life;
    private String health_status;

    public int getTotal_space() {
        return total_space;
    }

    public void setTotal_space(int total_space) {
        this.total_space = total_space;
    }

    public int getFree_space() {
        return free_space;
    }

    public void setFree_space(int free_space) {
        this.free_space = free_space;
    }

    public String getResidual_life() {
        return residual_life;
    }

    public void setResidual_life(String residual_life) {
        this.residual_life = residual_life;
    }

    public String getHealth_status() {
        return health_status;
    }

    public void setHealth_status(String health_status) {
        this.health_status = health_status;
    }
}

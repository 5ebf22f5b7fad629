/*
 * Holds one vehicle's type, VIN and brand number plus a selection flag. Login builds one per entry
 * of the server's car list and sets the flag on the car chosen as current.
 */
package com.neusoft.Login;

public class CarInfo {

    private String CarType; //车辆型号
    private String Vin;     //车辆VIN码
    /**
     * Brand number as given in the server's BrandNumber field, stored without any format check.
     */
    private String BrandNumber;
    private boolean isCheck;   //是否选中

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public String getCarType() {
        return CarType;
    }

    public void setCarType(String carType) {
        CarType = carType;
    }

    public String getVin() {
        return Vin;
    }

    public void setVin(String vin) {
        Vin = vin;
    }

    public String getBrandNumber() {
        return BrandNumber;
    }

    public void setBrandNumber(String brandNumber) {
        BrandNumber = brandNumber;
    }
}

/*
 * Static helpers that compute sales figures on decimal strings through DecimalHelper: gross profit
 * and margin, price and quantity converted by a unit factor, discount, lot gross profit and
 * pre-tax amount. Four of the five return "0" when a needed input is null or empty, without
 * calling DecimalHelper.
 */
package com.callebex.npbusi.sales.bms_sa_lst_qry;

import com.callebex.np.util.DecimalHelper;

public class Bms_salst_Until {
    /**
     * 毛利贡献和毛利率
     * String cost 成本单价
     * String sales 销售单价
     * String goodsqty 数量
     */
    public static String[] getSagrossprofitANDSagrossrate(String cost, String sales, String goodsqty) {
        // The margin divides the price difference by the sales price and multiplies by 100. For
        // example, sales 10, cost 8 and quantity 5 give a rate of 20 and a profit of 10.
        String[] strings = new String[]{"0", "0"};
        String  sagrossprofit="0",sagrossrate="0";
        String string = "";
        if (sales != null && !"".equals(sales) && cost != null && !"".equals(cost)) {
            string = DecimalHelper.sub(sales, cost, 10);
            sagrossrate =   DecimalHelper.multi(DecimalHelper.divide(string, sales,4),"100",4);
            sagrossprofit = DecimalHelper.multi(string, goodsqty,2);
        }
        strings[0] = sagrossprofit;
        strings[1] = sagrossrate;

        return strings;
    }

    /**
     * 获取 数量/单价
     * String goodsunit 主单位
     * String unitdesc 库存单位描述
     * String unitprice 单价
     * String goodsqty 数量
     */
    public static String[] getUseunitpriceANDGoodsuseqty(String goodsunit, String unitdesc, String unitprice, String goodsqty) {
        // The factor is the text between the first "(" and the first ")" of unitdesc, or 1 when
        // there is no "(". For example, "(12)" with price 2 and quantity 36 gives 24 and 3. A zero
        // factor leaves the quantity at "0".
        String datastr;
        if (unitdesc.indexOf("(") == -1)
            datastr = "1";
        else {
           datastr = unitdesc.substring(unitdesc.indexOf("(") + 1, unitdesc.indexOf(")"));
        }
        String[] strings = new String[]{"0", "0"};
        //库存单位单价 = 库存单位数量 * 主单位单价
        // 货物数量 = 主单位数量 /   库存单位数量
        String unitd = DecimalHelper.multi(datastr, unitprice, 10);
        String qty = "0";
        if (Double.parseDouble(datastr) != 0) {
            qty = DecimalHelper.divide(goodsqty, datastr,6);
        }
        strings[0] = unitd;
        strings[1] = qty;
        return strings;
    }

    /**
     * 折扣
     * String sellprice 销售价
     * String listprice 标准价
     */
    public static String getDiscount(String sellprice, String listprice) {
        // Divides at scale 4; for example, a selling price of 8 against a list price of 10 gives
        // 0.8.
        String discount = "0";
        if (sellprice != null && !"".equals(sellprice) && listprice != null && !"".equals(listprice)) {
             discount =  DecimalHelper.divide(sellprice,listprice,4);
        }
        return discount;
    }

    /**
     * 毛利
     * String sales 销售单价
     * String cost 成本单价
     * String goodsqty 货物数量
     */
    public static String getLotgross(String sales, String cost, String goodsqty) {
        // Uses the same price difference as the margin helper, multiplied by the quantity at scale
        // 2, but here an empty quantity also yields "0".
        String lotgross = "0";
        if (sales != null && !"".equals(sales) && cost != null && !"".equals(cost) && goodsqty != null
                && !"".equals(goodsqty)) {
            String sub = DecimalHelper.sub(sales,cost,10);
            lotgross =DecimalHelper.multi(sub,goodsqty,2);
        }
       return lotgross;
    }

    public   static String getNotaxmoney(String taxrate,String unitprice,String amount){
        // The gross amount, amount times unit price at scale 2, is divided by 1 + taxrate, so
        // taxrate is a fraction. For example, 2 × 11.30 with 0.13 gives 22.60 / 1.13 = 20.00.
        String notaxmoney = "0";
        if(taxrate != null && !"".equals(taxrate) && unitprice !=null && !"".equals(unitprice) && amount !=null && !"".equals(amount)){
          String  multi = DecimalHelper.multi(amount,unitprice,2);
            notaxmoney = DecimalHelper.divide(multi,DecimalHelper.add("1",taxrate,10),2);
        }


        return notaxmoney;
    }



}

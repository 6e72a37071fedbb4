// Working replacement for the stock market mod's PriceHistory: the lowest and highest prices of an item.
package net.kroia.stockmarket.util;

public class PriceHistory {
    private int lowPrice;
    private int highPrice;

    public PriceHistory(int startPrice) {
        lowPrice = startPrice;
        highPrice = startPrice;
    }

    public void addPrice(int price) {
        lowPrice = Math.min(lowPrice, price);
        highPrice = Math.max(highPrice, price);
    }

    public int getLowPrice() { return lowPrice; }
    public int getHighPrice() { return highPrice; }
}

// Working replacement for the stock market mod's own trading bot of an item; it places no orders here.
package net.kroia.stockmarket.market.server.bot;

public class ServerTradingBot {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

/*
 * Delayed closing step for spinAndFadeSequence: it reads the views, button and helper from its
 * SpinChainEndListener and runs the pulse, fade-out-and-reset and fade-out-and-hide calls in that
 * order.
 */
package cn.solbevik.hacknesskit;

final class SpinChainEndRunnable implements Runnable {
    private SpinChainEndListener chain;

    SpinChainEndRunnable(SpinChainEndListener chain) {
        this.chain = chain;
    }

    public final void run() {
        this.chain.owner.pulseAlphaAndEnable(this.chain.firstView, this.chain.secondView, this.chain.button);
        this.chain.owner.fadeOutAndHideReset(this.chain.thirdView);
        this.chain.owner.fadeOutAndHide(this.chain.fourthView);
    }
}
